#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, merges their classes into target/classes, and runs Debian's aapt over the app's
# resources and theirs, which gives the R classes, the resource table (.ap_) and the
# test_config.properties that Robolectric reads.
set -euo pipefail
framework_res="$1"
target="${2:-target}"
out="$target/aar-unpacked"
classes="$target/classes"
gen="$target/generated-sources/r"
mkdir -p "$out" "$classes" "$gen"

res_args=(-S src/main/res)
packages=(ru.calrerel.library)
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
      unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$dir/classes"
      # FlexibleAdapter 5.1.0 is served as Java 21 class files that use nothing newer than
      # Java 17: lower their major version (bytes 6-7) to 61 so that javac 17 reads them.
      find "$dir/classes" -name '*.class' -print0 |
        xargs -0 -r perl -0777 -i -pe 's/\A(\xCA\xFE\xBA\xBE..)\x00[\x3e-\x45]/$1\x00\x3d/s'
    fi
    touch "$dir"
  fi
  if [ -d "$dir/classes" ]; then
    cp -r "$dir/classes/." "$classes/"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
  -I "$framework_res" -J "$gen" --extra-packages "$extra" -F "$target/app.ap_"

config="$classes/com/android/tools/test_config.properties"
mkdir -p "$(dirname "$config")"
cat > "$config" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$target" && pwd)/app.ap_
android_custom_package=ru.calrerel.allinone.preaching
EOF
