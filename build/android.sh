#!/usr/bin/env bash
# Android build steps that Maven lacks: unpacks each AAR that Maven fetched (its classes.jar onto the class
# path, its res/ to aapt) and runs Debian's aapt over the app's and the libraries' resources. aapt writes R for
# it.upmap.upmap and for each library package, and the resource apk that Robolectric reads through
# com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD t=$PWD/target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
while IFS= read -r aar; do
  rel=${aar#"$t/aar/test/"}
  dir=$t/aar/x/$(echo "${rel%.aar}" | tr / _)
  out=$t/test-classes main=0
  if [ -f "$t/aar/main/$rel" ]; then out=$t/classes main=1; fi
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out" -x 'META-INF/*' || [ $? = 11 ]; fi
  done
  if [ "$main" = 1 ] && [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done < <(find "$t/aar/test" -name '*.aar' | sort)
extra=(-S "$top/src/main/res")
[ -d "$top/stubs/res" ] && extra+=(-S "$top/stubs/res")
assets=()
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" "${extra[@]}" "${res[@]}" \
  "${assets[@]}" -I "$fw" -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=it.upmap.upmap
PROPS
