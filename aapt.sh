#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AAR dependencies listed by maven-dependency-plugin
# and runs Debian's aapt, which writes R for the app's packages and the .ap_ that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p "$t/aars" "$t/classes" "$t/test-classes" "$t/generated-sources/aapt"

unpack() { # $1 = aar, $2 = folder its classes go to; prints the unpacked folder
  local aar=$1 v a g dir
  v=$(dirname "$aar"); a=$(dirname "$v"); g=$(dirname "$a")
  dir="$t/aars/$(basename "$g")-$(basename "$aar" .aar)"
  if [[ ! -f $dir/.done ]]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [[ -f $jar ]] && unzip -q -o "$jar" -d "$2"
    done
    touch "$dir/.done"
  fi
  echo "$dir"
}

res=() pkgs=(com.elmemex.quanguotq com.elmemex.ad)
IFS=: read -r -a main <"$t/aar-compile.txt" || true
for aar in "${main[@]}"; do
  [[ -n $aar ]] || continue
  dir=$(unpack "$aar" "$t/classes")
  [[ -d $dir/res ]] && res+=(-S "$dir/res")
  if [[ -s $dir/R.txt ]]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
IFS=: read -r -a all <"$t/aar-test.txt" || true
for aar in "${all[@]}"; do
  [[ -n $aar && " ${main[*]} " != *" $aar "* ]] && unpack "$aar" "$t/test-classes" >/dev/null
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  --custom-package com.elmemex.weather --extra-packages "$extra" \
  -J "$t/generated-sources/aapt" -F "$t/resources.ap_"
