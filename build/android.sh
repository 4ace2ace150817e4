#!/usr/bin/env bash
# Called by the Maven build (generate-sources) with the framework jar that aapt links against.
# Puts the classes of the AARs that Maven copied to target/aars (target/test-aars) on the class
# path, compiles the app's and the AARs' resources with Debian's aapt into R classes and the
# resource apk that Robolectric reads (target/app.ap_).
set -euo pipefail
framework=$1
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/test-classes $t/tmp

res_dirs=(-S src/main/res)
for aar in $t/aars/*.aar $t/test-aars/*.aar; do
    name=$(basename "$aar" .aar)
    d=$t/aar/$name
    unzip -q -o "$aar" -d "$d"
    case $aar in
        $t/test-aars/*) classes=$t/test-classes ;;
        *) classes=$t/classes ;;
    esac
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $classes
    done
    [ -d "$d/res" ] || continue
    res_dirs+=(-S "$d/res")

    # aapt v1 does not know some newer resource syntax: rewrite it on these copies.
    for fraction in $(grep -rhoE '<dimen name="[^"]*">[0-9.]+%' "$d/res" | cut -d'"' -f2); do
        grep -rl "@dimen/$fraction\b" "$d/res" | xargs -r perl -pi -e "s/\@dimen\/$fraction\b/\@fraction\/$fraction/g"
    done
    find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi -e '
        s/<id name=/<item type="id" name=/g; s/<\/id>/<\/item>/g;
        s/<attr format="[^"]*" name="android:/<attr name="android:/g;
        s/<dimen name="([^"]*)">([0-9.]+%)<\/dimen>/<item name="$1" type="fraction">$2<\/item>/g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    # <macro> values are put where @macro/ names them.
    if grep -rq '<macro ' "$d/res"; then
        grep -rhoE '<macro name="[^"]*">[^<]*</macro>' "$d/res" |
            perl -ne 'print "$1\t$2\n" if /<macro name="([^"]*)">([^<]*)</' > "$d/macros.tsv"
        grep -rlE '@macro/|<macro ' "$d/res" | xargs perl -pi -e '
            BEGIN { open(M, "<", "'"$d/macros.tsv"'"); while (<M>) { chomp; my ($k, $v) = split /\t/; $m{$k} = $v } }
            s/\@macro\/(\w+)/$m{$1}/g; s/\s*<macro name="[^"]*">[^<]*<\/macro>//g'
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_dirs[@]}" -I "$framework" \
    -J $t/generated-sources/r -F $t/app.ap_ --output-text-symbols $t

# Each library package gets an R class with its own names and the ids that aapt gave them.
for r in $t/aar/*/R.txt; do
    d=$(dirname "$r")
    package=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -s "$r" ] || continue
    mkdir -p $t/generated-sources/r/${package//.//}
    awk 'NR == FNR { wanted[$2 " " $3]; next } ($2 " " $3) in wanted' "$r" $t/R.txt | sort -s -k2,2 |
        awk -v package="$package" '
            BEGIN { print "package " package ";\npublic final class R {" }
            $2 != type { if (type != "") print "    }"; type = $2; print "    public static final class " type " {" }
            $1 == "int" { print "        public static final int " $3 " = " $4 ";" }
            $1 == "int[]" { name = $3; sub(/^int\[\] [a-z]+ [^ ]+ /, ""); print "        public static final int[] " name " = " $0 ";" }
            END { if (type != "") print "    }"; print "}" }' > $t/generated-sources/r/${package//.//}/R.java
done
