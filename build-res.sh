#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs, patches their res/ for Debian's aapt v1,
# puts their classes where javac and Robolectric see them, runs aapt and writes Robolectric's
# test_config.properties. Argument: the build directory.
set -euo pipefail
cd "$(dirname "$0")"
out=$(realpath -m "$1")
rm -rf "$out/aars" "$out/generated-sources/aapt"
mkdir -p "$out/aars" "$out/classes" "$out/generated-sources/aapt" "$out/test-classes/com/android/tools"

res_args=(-S src/main/res)
packages=()
for aar in "$out"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aars/$name"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res_args[@]}" -J "$out/generated-sources/aapt" --extra-packages "$extra" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_resource_apk=$out/resources.ap_
android_custom_package=com.lornevex.rtianalytics
EOF
