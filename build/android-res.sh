#!/bin/bash
# Runs in generate-sources. Input: target/aar/{main,test}/*.aar copied by maven-dependency-plugin.
#  - explodes each AAR's classes.jar into target/classes (main) or target/test-classes (test),
#  - compiles the app's resources plus the AARs' resources with aapt into target/resources.ap_,
#  - writes R.java for the app and for each library package that has resources (--extra-packages).
set -euo pipefail
BASE=$1 TARGET=$2
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for t in aapt unzip; do command -v $t >/dev/null || { echo "$t missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }; done
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }
GEN=$TARGET/generated-sources/aapt
X=$TARGET/aar/x
rm -rf "$GEN" "$X"; mkdir -p "$GEN" "$X" "$TARGET/classes" "$TARGET/test-classes"
sargs=(-S "$BASE/src/main/res")
pkgs=()
for scope in main test; do
  out=$TARGET/classes; [ $scope = test ] && out=$TARGET/test-classes
  for aar in "$TARGET/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    a=$(basename "$aar" .aar); d=$X/$a
    unzip -qo "$aar" -d "$d" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || [ $? -eq 11 ]
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null
    [ $scope = main ] || continue
    if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
    if [ -d "$d/res" ]; then
      # framework-res.apk is API 29: drop configurations for API 30+ (they use android: attrs aapt cannot resolve)
      find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
      # aapt 1 does not know aapt2's <id name="x"/> shorthand
      # android:lStar is API 31: a same-named local attr keeps R.styleable.ColorStateListItem_android_lStar
      find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
      sargs+=(-S "$d/res")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" \
  "${sargs[@]}" --extra-packages "$extra" \
  -J "$GEN" -F "$TARGET/resources.ap_"
rm -f "$GEN/gr/rm/smartcashier/R.java"  # the committed R.java stays
