#!/usr/bin/env bash
# Build step of libs/aar-libs and libs/test-aars (generate-resources): unpacks each AAR that Maven
# copied to target/aar into target/aar-x/<name>/ (where aapt finds its res) and its classes into
# target/classes. With a jetifier class path, caldroid, picasso and the sticky headers, built on
# the old support library, are jetified to androidx first.
set -euo pipefail
target=$1 jetifier_cp=${2:-}
aar=$target/aar x=$target/aar-x stamp=$target/aar-x/.unpacked
if [ -f "$stamp" ]; then
  fresh=1
  for a in "$aar"/*.aar; do [ -d "$x/$(basename "$a" .aar)" ] || fresh=0; done
  [ "$fresh" = 1 ] && exit 0
fi
command -v unzip >/dev/null || { apt-get update -qq && apt-get install -y -qq unzip >/dev/null; }
rm -rf "${target:?}/classes" && mkdir -p "$x" "$target/classes"
if [ -n "$jetifier_cp" ]; then
  mkdir -p "$aar/jetified"
  java -cp "$jetifier_cp" "$(dirname "$0")/Jetify.java" \
    "$aar/caldroid-3.0.1.aar" "$aar/jetified/caldroid-3.0.1.aar" \
    "$aar/picasso-2.71828.aar" "$aar/jetified/picasso-2.71828.aar" \
    "$aar/library-0.4.3.aar" "$aar/jetified/library-0.4.3.aar"
fi
for src in "$aar"/*.aar; do
  name=$(basename "$src" .aar)
  [ -f "$aar/jetified/$name.aar" ] && src=$aar/jetified/$name.aar
  rm -rf "${x:?}/$name" && unzip -qo "$src" -d "$x/$name"
  for j in "$x/$name/classes.jar" "$x/$name"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$target/classes"
  done
done
# aapt v1 rejects a format on attributes of the android: namespace.
cl=$x/constraintlayout-2.0.4/res/values/values.xml
[ -f "$cl" ] && sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g' "$cl"
touch "$stamp"
