#!/usr/bin/env bash
# Build step for an Android module: unzips the module's AARs (classes into target/classes,
# res and assets beside), runs Debian's aapt over the module's res and the AARs' res to make
# R classes and a resources apk, and writes the test_config.properties that Robolectric reads.
# Usage: android-res.sh MODULE_DIR PACKAGE FRAMEWORK_RES_APK
set -euo pipefail
mod=$(cd "$1" && pwd); pkg=$2; fw=$3
t=$mod/target; gen=$t/generated-sources/r; out=$t/android
rm -rf "$t/aar" "$gen" "$out"; mkdir -p "$t/aar" "$gen" "$out/assets" "$t/classes" "$t/generated-test-resources/com/android/tools"
res=(); extra=()
for a in "$t"/aars/*.aar; do
  [ -e "$a" ] || continue
  d=$t/aar/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$t/classes" -x 'META-INF/*'
  done
  if [ -d "$d/res" ]; then
    # aapt v1 does not know <id name=".."/> in values files
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
  fi
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$out/assets/"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$pkg" ] && extra+=("$p")
done
# AARs that only the tests use (androidx.test:monitor for Robolectric): their classes as jars
mkdir -p "$t/test-libs"
for a in "$t"/test-aars/*.aar; do
  [ -e "$a" ] && unzip -p "$a" classes.jar > "$t/test-libs/$(basename "$a" .aar).jar"
done
[ -d "$mod/src/main/assets" ] && cp -r "$mod/src/main/assets/." "$out/assets/"
# the forms package: layouts.apk, an asset under conffiles/ that the SDK copies to <filesDir>/conffiles
if [ -d "$mod/src/main/forms/res" ]; then
  mkdir -p "$out/assets/conffiles"
  aapt package -f -M "$mod/src/main/forms/AndroidManifest.xml" -I "$fw" -S "$mod/src/main/forms/res" \
    -F "$out/assets/conffiles/layouts.apk"
fi
mkdir -p "$mod/src/main/res"
extras=$(IFS=:; echo "${extra[*]:-}")
aapt package -f -m --auto-add-overlay --non-constant-id -M "$mod/src/main/AndroidManifest.xml" \
  -I "$fw" -S "$mod/src/main/res" "${res[@]}" -A "$out/assets" -J "$gen" -F "$out/resources.apk" \
  ${extras:+--extra-packages "$extras"}
cat > "$t/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.apk
android_merged_manifest=$mod/src/main/AndroidManifest.xml
android_custom_package=$pkg
PROPS
