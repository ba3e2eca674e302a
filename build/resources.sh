#!/usr/bin/env bash
# Unzips the AARs that Maven copied to target/aars (their classes into target/classes) and links the
# app's resources with theirs: R classes in target/generated-sources/r, resources in target/hvze.ap_,
# and the test_config.properties through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target gen=$PWD/target/generated-sources/r
rm -rf "$t/aar" "$gen"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$gen"
res=() pkgs=()
for aar in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  x=()  # the project has its own GoBackend (stubs/)
  [[ $aar == */tunnel-* ]] && x=(-x 'com/wireguard/android/backend/GoBackend*')
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" "${x[@]}"
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither <id name=.../> nor the API 31 attribute android:lStar.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's|<id name=|<item type="id" name=|' -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
done
# Debian's framework-res (API 29) lacks foregroundServiceType="systemExempted" (API 34): aapt links a
# copy without it; Robolectric reads the real manifest.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$t/aar/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/aar/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$t/hvze.ap_" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
rm "$gen/com/gallanor/vpn/R.java"  # the committed R.java keeps the same numbers (res/values/public.xml)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.gallanor.vpn\n' \
  "$t/hvze.ap_" "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
bash stubs/backend/setup.sh  # the backend stand-in's certificate, trust store and hosts file
