#!/usr/bin/env bash
# Builds the resource table (target/resources.ap_) and the libraries' R classes with Debian's aapt,
# and puts each unpacked AAR's classes where javac and the tests find them.
set -euo pipefail
target=$1
res=$target/aar-res; gen=$target/generated-sources/aapt
rm -rf "$res" "$gen"; mkdir -p "$res" "$gen" "$target/classes"
args=(); pkgs=()
for f in "$target"/aar/*.aar; do
  n=$(basename "$f" .aar); d=$target/aar/$n
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$target/classes" -x 'META-INF/*'
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  cp -r "$d/res" "$res/$n"
  # framework-res.apk is API 29: drop the lStar attribute and spell short <id/> entries in full.
  find "$res/$n" -path '*values*' -name '*.xml' -exec sed -i -e '/android:lStar/d' \
    -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
  args+=(-S "$res/$n")
done
# framework-res.apk is API 29: it lacks dataExtractionRules, and the camera and microphone service types.
# Those types go in as a flag set no service uses (0x37) and are written as camera|microphone (0xc0) below.
sed -E -e 's/android:dataExtractionRules="[^"]*"//' \
  -e 's/foregroundServiceType="camera\|microphone"/foregroundServiceType="dataSync|mediaPlayback|phoneCall|connectedDevice|mediaProjection"/' \
  src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
aapt package -f -m -M "$target/AndroidManifest.xml" -S src/main/res "${args[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_" -J "$gen"
python3 - "$target/resources.ap_" <<'PY'
import sys, zipfile
path = sys.argv[1]
with zipfile.ZipFile(path) as z:
    entries = [(i, z.read(i.filename)) for i in z.infolist()]
with zipfile.ZipFile(path, "w") as z:
    for info, data in entries:
        if info.filename == "AndroidManifest.xml":
            data = data.replace(bytes.fromhex("0800001137000000"), bytes.fromhex("08000011c0000000"))
        z.writestr(info, data)
PY
# The app's own R is in src (its ids are pinned by res/values/public.xml).
rm -f "$gen/eu/jaldeza/security/sensor/R.java"
