#!/bin/bash
# Called by Maven (exec-maven-plugin, generate-sources) with the build directory as $1.
# Before it, dependency:copy-dependencies put every AAR of the dependency tree in $1/aars.
#  1. AAR classes.jar contents -> $1/classes (on Maven's compile and test class path)
#  2. aapt (Debian, Android 10) packages src/main/res + every AAR's res -> $1/android/resources.ap_
#     (app ids pinned by res/values/public.xml to the committed R.java)
#  3. aapt --extra-packages writes an R class for each AAR package; javac puts them in $1/classes.
#     The app's own generated R is dropped: the committed R.java stays the app's R.
set -euo pipefail
T=$1; B=$(cd "$T/.." && pwd); A=$T/android
FW=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f $FW ]; then
  [ "$(id -u)" = 0 ] || { echo "needs: apt-get install -y aapt android-framework-res" >&2; exit 1; }
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi
x() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }

rm -rf "$A"; mkdir -p "$A/aar" "$A/gen" "$T/classes"
RES=(); PKGS=()
for aar in "$T"/aars/*.aar; do
  d=$A/aar/$(basename "$aar" .aar); mkdir -p "$d"; x "$aar" "$d"
  [ -f "$d/classes.jar" ] && x "$d/classes.jar" "$T/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt1 predates <id name=".."/> and the framework attribute android:lStar (API 31); a local
    # attr "android_lStar" keeps the field name R.styleable.ColorStateListItem_android_lStar
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    RES+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

sed 's/\${applicationId}/com.norvomex.talk/g' "$B/src/main/AndroidManifest.xml" > "$A/AndroidManifest.xml"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay ${EXTRA:+--extra-packages "$EXTRA"} \
  -M "$A/AndroidManifest.xml" -S "$B/src/main/res" "${RES[@]}" -I $FW \
  -J "$A/gen" -F "$A/resources.ap_"
# every id of the committed R.java must come out of aapt with the same value
miss=$(comm -23 <(grep -o '[A-Za-z0-9_]* = 0x7f[0-9a-f]*' "$B/src/main/java/com/norvomex/talk/R.java" | tr -d ' ' | sort) \
                <(grep -o '[A-Za-z0-9_]*=0x7f[0-9a-f]*' "$A/gen/com/norvomex/talk/R.java" | sort))
[ -z "$miss" ] || { echo "aapt ids differ from committed R.java: $miss" >&2; exit 1; }
rm "$A/gen/com/norvomex/talk/R.java"
find "$A/gen" -name R.java > "$A/r-sources.txt"
[ -s "$A/r-sources.txt" ] && javac -nowarn -d "$T/classes" @"$A/r-sources.txt"
echo "android-res: $(ls "$T"/aars/*.aar | wc -l) AARs, ${#PKGS[@]} library R classes, $A/resources.ap_"
