#!/usr/bin/env bash
# Links the app's resources with those of every unpacked AAR (aapt v1), writes R.java for the app
# and each library package, puts each AAR's classes into target/classes and writes Robolectric's
# test_config.properties. Run by Maven at generate-sources, from the project's root.
set -euo pipefail
framework="$1"
root="$(pwd)"
target="$root/target"
aars="$target/aars"
fixed="$target/aar-res"
gen="$target/generated-sources/r"
mkdir -p "$target/classes" "$gen" "$target/test-classes/com/android/tools" "$target/assets"
rm -rf "$fixed"; mkdir -p "$fixed"

for aar in "$target"/aar-files/*.aar; do
  dir="$aars/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  fi
done

res_args=(-S "$root/src/main/res")
packages=()
for dir in "$aars"/*/; do
  name="$(basename "$dir")"
  if [ -f "$dir/classes.jar" ] && [ ! -f "$dir/.classes-unpacked" ]; then
    unzip -qo "$dir/classes.jar" -d "$target/classes"
    touch "$dir/.classes-unpacked"
  fi
  if [ -f "$dir/AndroidManifest.xml" ]; then
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 fixes, on copies: <id name/> items, formats on android: attrs, @id in layouts.
    cp -r "$dir/res" "$fixed/$name"
    find "$fixed/$name" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$fixed/$name" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$fixed/$name")
  fi
done

extra="$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com.selnovio.fiberscopeapp$' | paste -sd: -)"
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.selnovio.fiberscopeapp
PROPS
