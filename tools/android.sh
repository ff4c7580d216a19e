#!/usr/bin/env bash
# Android side of the Maven build (run by exec-maven-plugin in phase initialize):
# unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path (target/classes),
# makes R for the app and the libraries with Debian's aapt, BuildConfig, and Robolectric's test_config.properties.
# Usage: tools/android.sh <version-name> [<build folder>]
set -euo pipefail
cd "$(dirname "$0")/.."
WERSJA=${1:-1.0}
T=${2:-$PWD/target}
AAR=$T/aar; ROZ=$T/aar-rozpakowane; GEN=$T/generated-sources/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$GEN"

# 1. AARs: classes.jar and libs/*.jar into target/classes, res/ kept for aapt
if [ ! -f "$ROZ/.gotowe" ] || [ -n "$(find "$AAR" -newer "$ROZ/.gotowe" -name '*.aar' | head -1)" ]; then
  rm -rf "$ROZ"; mkdir -p "$ROZ"
  for a in "$AAR"/*.aar; do
    d=$ROZ/$(basename "$a" .aar)
    unzip -q -o "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*'
    done
    # aapt (v10, API 29) workarounds: aapt2's short <id name=.../>, API 31 android:lStar, folders -v31 and above
    if [ -d "$d/res" ]; then
      find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)' -exec rm -rf {} +
      find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    fi
  done
  touch "$ROZ/.gotowe"
fi

# 2. R for the app and for each library whose R.txt is not empty, and the resources apk
PAKIETY=(); ZASOBY=()
for d in "$ROZ"/*/; do
  if [ -s "$d/R.txt" ]; then
    PAKIETY+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  [ -d "$d/res" ] && ZASOBY+=(-S "$d/res")
done
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${ZASOBY[@]}" -J "$GEN" --extra-packages "$(IFS=:; echo "${PAKIETY[*]}")" \
  -F "$T/resources.ap_" > "$T/aapt.log"
# core's ColorStateListInflaterCompat reads ColorStateListItem_android_lStar: point it at the library's own lStar
for r in "$GEN"/androidx/core/R.java; do
  i=$(sed -n 's/.*int ColorStateListItem_lStar *= *\([0-9]*\);.*/\1/p' "$r" | head -1)
  [ -n "$i" ] && sed -i "0,/int ColorStateListItem_lStar/s//int ColorStateListItem_android_lStar = $i;\n        public static final int ColorStateListItem_lStar/" "$r"
done

# 3. BuildConfig
mkdir -p "$GEN/pl/fendavia/natywna"
cat > "$GEN/pl/fendavia/natywna/BuildConfig.java" <<JAVA
package pl.fendavia.natywna;

public final class BuildConfig {
    public static final String APPLICATION_ID = "pl.fendavia.natywna";
    public static final String VERSION_NAME = "$WERSJA";
}
JAVA

# 4. Robolectric: where the resources and the manifest are
mkdir -p "$T/test-classes/com/android/tools"
ASSETS=$PWD/src/main/assets; [ -d "$ASSETS" ] || { ASSETS=$T/assets; mkdir -p "$ASSETS"; }
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROP
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$ASSETS
android_custom_package=pl.fendavia.natywna
PROP
