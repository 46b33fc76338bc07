#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars-compile and target/aars-test, puts their
# classes on the class path (target/classes, target/test-classes), and runs aapt once over the
# app's resources and theirs: R.java for every package, and target/resources.ap_ for Robolectric.
set -euo pipefail
base=$1
target=$2
gen=$target/generated-sources/r
rm -rf "$target/aar" "$gen"
mkdir -p "$target/aar" "$gen" "$target/classes" "$target/test-classes"
res=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars-compile/*.aar "$target"/aars-test/*.aar; do
	[ -e "$aar" ] || continue
	name=$(basename "$aar" .aar)
	dir=$target/aar/$name
	[ -d "$dir" ] && continue
	out=$target/test-classes
	[ -e "$target/aars-compile/$name.aar" ] && out=$target/classes
	unzip -qo "$aar" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -e "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
	done
	if [ "$out" = "$target/classes" ] && [ -d "$dir/res" ]; then
		# aapt v1 rejects the <id name="x"/> shorthand of newer AARs.
		find "$dir/res" -path '*/values*' -name '*.xml' -exec \
			sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
		res+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
	${extra:+--extra-packages "$extra"} -I /usr/share/android-framework-res/framework-res.apk \
	-F "$target/resources.ap_"
