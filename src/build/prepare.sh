#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into AAR_DIR: each one's classes go into AAR_DIR/classes (the
# class path of the compilers and the tests), its res/ and manifest into AAR_DIR/NAME. Then packs
# the app's manifest and resources, with the resources of every unpacked AAR, into the resource apk that Robolectric loads, and writes the R classes that the AndroidX and Compose
# libraries read at run time. The app's own R.java (src/main/java) stays the one that is compiled.
# Last, it makes the key store of the update server stand-in (stubs/UpdateServer.kt), which the
# tests also take as their trust store.
# Usage: prepare.sh AAR_DIR FRAMEWORK_RES_APK TARGET_DIR
set -euo pipefail
aars=$1 framework=$2 target=$3
main=$(cd "$(dirname "$0")/../main" && pwd)
res=(-S "$main/res")
packages=()
rm -rf "$aars/classes"
for aar in "$aars"/*.aar; do
  lib=${aar%.aar}
  rm -rf "$lib"
  unzip -qq -o "$aar" 'classes.jar' 'res/*' AndroidManifest.xml -d "$lib" 2>/dev/null || [ $? -eq 11 ] # no res/
  unzip -q -o "$lib/classes.jar" -d "$aars/classes"
  # aapt, unlike aapt2, knows ids only as <item type="id">, and Debian's framework (API 29) has no
  # android:lStar (API 31).
  [ -d "$lib/res" ] && res+=(-S "$lib/res") && find "$lib/res" -path '*/values*/*.xml' -exec \
    sed -i 's/<id name=/<item type="id" name=/; /<attr name="android:lStar"/d' {} +
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)")
done
rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r" "$target/assets"
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/app.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm "$target/generated-sources/r/il/co/belrizo/hidshetach/R.java"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_merged_assets=$target/assets
PROPS
[ -f "$target/update-server.p12" ] || keytool -genkeypair -keystore "$target/update-server.p12" \
  -storetype PKCS12 -storepass stand-in -alias app-download.example -keyalg RSA -keysize 2048 \
  -dname CN=app-download.example -ext SAN=dns:app-download.example -validity 3650 2>/dev/null
