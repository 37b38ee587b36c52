#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) right after
# maven-dependency-plugin copied every AAR dependency to target/aars.
# Maven puts no AAR on a class path, so this script:
#  1. unpacks each AAR's classes.jar (and libs/*.jar) into target/classes, which
#     javac and surefire both have on their class paths;
#  2. runs aapt (v1) over src/main/res plus every AAR's res/, linked against
#     Debian's framework-res.apk (API 29): it writes R.java for the app and for
#     every library package into target/generated-sources/r and the compiled
#     resources (manifest, resources.arsc, res/, assets/) into target/resources.ap_;
#  3. writes com/android/tools/test_config.properties into target/test-classes,
#     through which Robolectric (binary resources mode) finds that apk.
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "$tool missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }
pkg_of() { grep -o 'package="[^"]*"' "$1" | head -1 | cut -d'"' -f2; }

rm -rf "$T/aar" "$T/merged-assets" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/merged-assets" "$T/generated-sources/r" "$T/classes" \
         "$T/test-classes/com/android/tools"

res_dirs=(-S src/main/res)   # on a clash the first -S wins: the app's own resources
pkgs=()
for aar in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res_dirs+=(-S "$d/res"); fi
  if [ -d "$d/assets" ]; then cp -R "$d/assets/." "$T/merged-assets/"; fi
  # a library whose R.txt is not empty reads its resources through its own R class
  if [ -s "$d/R.txt" ]; then pkgs+=("$(pkg_of "$d/AndroidManifest.xml")"); fi
done
# a module-info.class in target/classes would make javac treat the app as a module
rm -rf "$T/classes/module-info.class" "$T/classes/META-INF/versions"
if [ -d src/main/assets ]; then cp -R src/main/assets/. "$T/merged-assets/"; fi

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_dirs[@]}" -A "$T/merged-assets" \
  -I "$FRAMEWORK_RES" \
  -J "$T/generated-sources/r" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -F "$T/resources.ap_"

# the keys Robolectric 4.18.1's DefaultManifestFactory reads
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$(pkg_of src/main/AndroidManifest.xml)
PROPS
