#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks each AAR in target/aars, puts its classes
# on the class path (target/classes), and runs Debian's aapt over the app's and the libraries'
# resources to make R (target/generated-sources/r) and the compiled resources (target/app.ap_)
# that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
target=$1 framework=$2
cd "$target"
mkdir -p aar generated-sources/r classes test-classes/com/android/tools
res=() pkgs=()
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    # aapt 1 does not take <id name="x"/> in values files
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name=("[^"]*") */>#<item type="id" name=\1/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I "$framework" --extra-packages "$extra" -J generated-sources/r -F app.ap_
# the manifest too, so that Robolectric hands the app its targetSdkVersion
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/app.ap_" "$(cd .. && pwd)/src/main/AndroidManifest.xml" \
  > test-classes/com/android/tools/test_config.properties
