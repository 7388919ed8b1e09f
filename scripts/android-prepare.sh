#!/usr/bin/env bash
# Run by Maven (generate-sources). Maven can't use AARs by itself, so this puts each AAR's classes
# onto the class paths (target/classes, or target/test-classes for test-only AARs), makes the R
# classes of the app and the libraries with Debian's aapt, and tells Robolectric where the merged
# manifest and the resource table are. Needs: aapt, android-framework-res, unzip, python3.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/r-src"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar-x/main" "$T/aar-x/test" "$T/r-src"

for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  if [ -f "$T/aar/main/$name.aar" ]; then scope=main; out=$T/classes; else scope=test; out=$T/test-classes; fi
  dir=$T/aar-x/$scope/$name
  mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
done

# Resources that aapt v1 with the API-29 framework rejects, and the merged manifest.
aapt dump resources "$FW" | grep -o 'android:[a-z]*/[A-Za-z0-9_.]*' | sort -u > "$T/framework-names.txt"
python3 - "$T" <<'EOF'
import glob, os, re, sys
T = sys.argv[1]
fw = set(open(f"{T}/framework-names.txt").read().split())
def has(kind, name): return f"android:{kind}/{name}" in fw
ALL_FORMATS = "reference|string|color|dimension|boolean|integer|float|fraction"
def missing_ref(text):
    for kind, name in re.findall(r'@android:(\w+)/([\w.]+)', text):
        if not has(kind, name): return True
    return any(not has("attr", name) for name in re.findall(r'\?android:(?:attr/)?(\w+)', text))
for path in glob.glob(f"{T}/aar-x/*/*/res/**/*.xml", recursive=True):
    src = open(path, encoding="utf-8").read()
    out = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', src)
    lines, styleable = [], False
    for line in out.split("\n"):
        if "<declare-styleable" in line: styleable = True
        if "</declare-styleable" in line: styleable = False
        m = re.search(r'<attr name="android:(\w+)"', line)
        if m and styleable and not has("attr", m.group(1)):
            line = re.sub(r'<attr name="android:(\w+)"[^>]*?/>',
                          rf'<attr name="android_\1" format="{ALL_FORMATS}"/>', line)
        m = re.search(r'<item name="android:(\w+)"', line)
        if m and not has("attr", m.group(1)): continue
        for a in re.findall(r'\sandroid:(\w+)="', line):
            if not has("attr", a): line = re.sub(rf'\sandroid:{a}="[^"]*"', "", line)
        for a in re.findall(r'(\s[\w:]+="[@?]android:[^"]*")', line):
            if missing_ref(a): line = line.replace(a, "")
        if missing_ref(line): continue
        lines.append(line)
    out = "\n".join(lines)
    if out != src: open(path, "w", encoding="utf-8").write(out)
# Manifest for aapt and Robolectric: the app's own plus the <application> children of test-only AARs.
app = open("src/main/AndroidManifest.xml", encoding="utf-8").read()
extra = []
for m in glob.glob(f"{T}/aar-x/test/*/AndroidManifest.xml"):
    text = open(m, encoding="utf-8").read().replace("${applicationId}", "com.renbevik.mobile")
    body = re.search(r'<application[^>]*?(?:/>|>(.*?)</application>)', text, re.S)
    if body and body.group(1): extra.append(body.group(1))
if "</application>" in app: app = app.replace("</application>", "".join(extra) + "</application>")
else: app = re.sub(r'(<application[^>]*?)/>', lambda m: m.group(1) + ">" + "".join(extra) + "</application>", app)
open(f"{T}/AndroidManifest.xml", "w", encoding="utf-8").write(app)
EOF

res=(-S src/main/res)
pkgs=()
for dir in "$T"/aar-x/*/*; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [[ $dir == */main/* ]] && [ -s "$dir/R.txt" ]; then pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" -I "$FW" "${res[@]}" \
  -J "$T/r-src" --extra-packages "$extra" -F "$T/resources.ap_"
find "$T/r-src" -name R.java > "$T/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$T/r-sources.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.renbevik.mobile
EOF
