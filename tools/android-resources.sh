#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml):
# 1. unpacks the AARs copied to target/aar/{main,test}: their classes go to target/classes
#    (target/test-classes for the test ones), their res/ and assets/ folders are collected;
# 2. compiles the app's res/ with the libraries' res/ through Debian's aapt, which writes R for
#    the app (project.iobird.menutium) and every library package;
# 3. writes Robolectric's test_config.properties so that it finds the manifest and resources.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
work="$target/aar/unpacked"
gen="$target/generated-sources/r"
framework=/usr/share/android-framework-res/framework-res.apk

if [ ! -f "$work/.done" ]; then
  rm -rf "$work"; mkdir -p "$work" "$target/classes" "$target/test-classes"
  for scope in main test; do
    out="$target/classes"; [ "$scope" = test ] && out="$target/test-classes"
    for aar in "$target/aar/$scope"/*.aar; do
      name=$(basename "$aar" .aar)
      dir="$work/$scope/$name"
      mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
      done
      if [ "$scope" = main ] && [ -d "$dir/assets" ]; then
        mkdir -p "$work/assets" && cp -r "$dir/assets/." "$work/assets/"
      fi
      if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 accepts the libraries' resources after these three textual fixes.
        find "$dir/res" -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
          -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
          -e 's#"@id/#"@+id/#g' {} +
        echo "$dir/res" >> "$work/res-dirs"
        sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 >> "$work/packages"
      fi
    done
  done
  touch "$work/.done"
fi

rm -rf "$gen"; mkdir -p "$gen"
args=()
while read -r res; do args+=(-S "$res"); done < "$work/res-dirs"
aapt package -f -m --auto-add-overlay -J "$gen" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" -A "$work/assets" \
  -I "$framework" --extra-packages "$(sort -u "$work/packages" | paste -sd: -)" \
  -F "$target/menutium.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/menutium.ap_
android_custom_package=project.iobird.menutium
EOF
