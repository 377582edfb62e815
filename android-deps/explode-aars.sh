#!/usr/bin/env bash
# Explodes each AAR that Maven copied to target/aars: its classes (classes.jar, libs/*.jar) are
# merged into this module's classes, its res/ and manifest stay in target/aar/<name>/ for aapt.
set -euo pipefail
target="$1"
classes="$target/classes"
mkdir -p "$classes"
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$classes" && jar xf "$jar")
    done
    # aapt 1 knows no <id name="x"/> shorthand of aapt2
    if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -path '*values*' -exec \
            sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
done
rm -rf "$classes/META-INF/MANIFEST.MF" "$classes"/META-INF/*.SF "$classes"/META-INF/*.RSA \
    "$classes"/META-INF/*.DSA "$classes/module-info.class" "$classes"/META-INF/versions
