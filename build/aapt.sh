#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, their res/
# is linked with src/main/res (and the example's src/test/res) by Debian's aapt into
# com.pridelor.libbase.R, the AARs' own R classes and target/resources.ap_ for Robolectric.
set -e
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
RES="-S src/main/res"
[ -d src/test/res ] && RES="-S src/test/res $RES"
PKGS=
mkdir -p target/classes target/generated-sources/r
for f in target/aar/*.aar; do
    d=${f%.aar}
    rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "../$(basename "$f")")
    [ -f "$d/classes.jar" ] && (cd target/classes && jar xf "../../$d/classes.jar")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        # aapt 1 knows no <id> element, and its framework lacks android:lStar (API 31).
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
            -e 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
        RES="$RES -S $d/res"
        PKGS="$PKGS${PKGS:+:}$p"
    fi
done
rm -rf target/classes/META-INF
aapt package -f -m --auto-add-overlay --extra-packages "$PKGS" -M src/main/AndroidManifest.xml \
    $RES -I "$FW" -J target/generated-sources/r -F target/resources.ap_
