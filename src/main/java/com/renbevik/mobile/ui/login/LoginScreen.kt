/*
 * Asks for new credentials after the server rejects the token. The URL field shows only when
 * requireUrl is true, the token always starts empty, and both values are trimmed before onSubmit.
 * PatField is the masked token field shared with the settings tab.
 */
package com.renbevik.mobile.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Shown when the server rejected the stored token. [requireUrl] is true when a token was stored
 * before, so the URL is asked again with the new token.
 */
@Composable
fun LoginScreen(
    initialServerUrl: String,
    requireUrl: Boolean,
    onSubmit: (String, String) -> Unit,
) {
    // The URL draft restarts when initialServerUrl changes. The token draft always starts empty,
    // so the rejected token is never prefilled.
    var url by remember(initialServerUrl) { mutableStateOf(initialServerUrl) }
    var token by remember { mutableStateOf("") }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("로그인", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Text(
                "서버가 토큰을 거부했습니다. 새 PAT 또는 기기 키를 입력하세요.",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall,
            )
            // When the URL field is hidden, the initial URL is still what gets submitted.
            if (requireUrl) {
                OutlinedTextField(
                    value = url,
                    onValueChange = { url = it },
                    label = { Text("서버 URL") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            PatField(token) { token = it }
            // Needs both a non-blank token and a non-blank URL. With the URL field hidden, the URL
            // can come only from initialServerUrl.
            Button(
                onClick = { onSubmit(url.trim(), token.trim()) },
                enabled = token.isNotBlank() && url.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("로그인") }
        }
    }
}

/** The token field, hidden as it is typed; also on the settings tab. */
@Composable
fun PatField(value: String, onValueChange: (String) -> Unit) {
    // A single-line field with PasswordVisualTransformation, so typed characters show masked while
    // value holds the real text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text("PAT") },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.fillMaxWidth(),
    )
}
