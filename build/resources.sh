#!/usr/bin/env bash
# Unpacks the aars that Maven copied to target/aar (and target/aar-test), puts their classes on the
# class path (target/classes, target/test-aar-classes) and runs Debian's aapt on src/main/res and the
# libraries' res/, which writes R.java for the app and each library and the resource apk that
# Robolectric loads. Called by Maven at generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: folder of aars, $2: where their classes go
    [ -d "$T/$1" ] || return 0
    mkdir -p "$2"
    # com.android.support and android.arch first, so the androidx copies win where both ship a class.
    for aar in $(find "$T/$1" -name '*.aar' | sort | awk '/com\/android\/support|android\/arch/ {print "0 " $0; next} {print "1 " $0}' | sort | cut -d' ' -f2); do
        dir="$T/unpacked/$(echo "${aar#$T/$1/}" | tr / _ | sed 's/\.aar$//')"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            # aapt1 does not know <id name="x"/> in values.
            find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
        done
        echo "$dir" >> "$T/unpacked.list"
    done
}

rm -f "$T/unpacked.list"
unpack aar "$T/classes"
main_libs=$(cat "$T/unpacked.list" 2>/dev/null || true)
unpack aar-test "$T/test-aar-classes"

res_args=(-S src/main/res)
packages=()
for dir in $main_libs; do
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
    # The support 28 copies of these clash with androidx's; androidx defines every name they have.
    case "$dir" in *_appcompat-v7-*|*_support-compat-*|*_recyclerview-v7-*) continue ;; esac
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
done
mkdir -p src/main/assets "$T/generated-sources/r"

stamp="$T/resources.stamp"
sum=$( (find src/main/res src/main/assets src/main/AndroidManifest.xml -type f -exec md5sum {} +; echo "${res_args[*]}") | md5sum)
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$sum" ] && [ -f "$T/resources.ap_" ]; then
    exit 0
fi
rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    "${res_args[@]}" -A src/main/assets -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
echo "$sum" > "$stamp"
