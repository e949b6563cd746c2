#!/bin/bash
# Run by Maven (generate-sources) after target/aar holds the AARs: unpacks their classes into
# target/classes and links their res/ with the app's manifest into the R classes and target/res.apk.
set -e
cd target
rm -rf aar-x r && mkdir -p aar-x r classes
link=() packages=()
for aar in aar/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
    link+=(-R "$dir/res.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  --manifest ../src/main/AndroidManifest.xml --java r --extra-packages "$extra" "${link[@]}" -o res.apk
javac -nowarn -d classes $(find r -name R.java)
