#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path and
# makes R and the resource package with Debian's aapt.
# Usage: aapt.sh AAR_DIR GEN_DIR FRAMEWORK_RES_APK TARGET_DIR
set -euo pipefail
aars=$1 gen=$2 framework=$3 target=$4
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$gen" "$target/classes" "$target/test-classes" "$target/test-config/com/android/tools"

res_args=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    fi
    case "${aar##*/}" in
        androidx.test.*) classes=$target/test-classes ;;
        *) classes=$target/classes; [ -d "$dir/res" ] && res_args+=(-S "$dir/res") ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
done

aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" -J "$gen" -F "$target/resources.ap_"
# the app has its own it.fenmero.fenmero.Manifest
find "$gen" -name Manifest.java -delete

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
    "$target/resources.ap_" "$base/src/main/AndroidManifest.xml" \
    > "$target/test-config/com/android/tools/test_config.properties"
