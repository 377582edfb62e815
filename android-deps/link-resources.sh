#!/usr/bin/env bash
# Links the library's resources and every exploded AAR's with Debian's aapt 1 into an .ap_ file,
# and with a third argument also generates R for the library and for each AAR package.
# usage: link-resources.sh <AndroidManifest.xml> <out .ap_> [<dir for the generated R>]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
manifest=$1 apk=$2 rdir=${3:-}
package_of() { sed -n 's/.*[^:]package="\([^"]*\)".*/\1/p' "$1" | head -1; }
own=$(package_of "$manifest")
res=(-S "$here/../singularitysdkandroid/src/main/res")
packages=()
for dir in "$here"/target/aar/*; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
    elif [ ! -s "$dir/R.txt" ]; then
        continue
    fi
    package=$(package_of "$dir/AndroidManifest.xml")
    [ "$package" != "$own" ] && packages+=("$package")
done
mkdir -p "$(dirname "$apk")"
link=(aapt package -f -m --auto-add-overlay --non-constant-id -M "$manifest"
      -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -F "$apk")
if [ -n "$rdir" ]; then
    mkdir -p "$rdir"
    link+=(-J "$rdir" --extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
"${link[@]}"
