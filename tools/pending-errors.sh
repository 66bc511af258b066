#!/usr/bin/env bash
# Lists what still fails in pending/: compiles src/main/java, pending/, stubs/ and the generated R
# together (Kotlin first, then Java on the app's compiled classes) and prints the errors grouped
# per file. Run through Maven: mvn process-classes -Ppending [-Dpending.filter=part/of/a/path]
set -uo pipefail
base=$1 target=$2 cp=$3 kotlinc_cp=$4 filter=${5:-}
out=$target/pending-check
rm -rf "$out" && mkdir -p "$out/k" "$out/j"
roots=("$base/src/main/java" "$base/pending" "$target/generated-sources/r")
[ -d "$base/stubs" ] && roots+=("$base/stubs")

java -Xmx3g -cp "$kotlinc_cp" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect \
  -jvm-target 1.8 -Xnullability-annotations=@android.annotation:warn -cp "$cp" -d "$out/k" "${roots[@]}" > "$out/kotlin.log" 2>&1
find "${roots[@]}" -name '*.java' > "$out/java-files"
javac -J-Xmx3g -proc:none -nowarn -Xmaxerrs 100000 --release 8 -encoding UTF-8 \
  -cp "$out/k:$target/classes:$cp" -d "$out/j" @"$out/java-files" > "$out/java.log" 2>&1

# One block per file: its path, then its errors (javac's "symbol:" line joined to its error).
cat "$out/kotlin.log" "$out/java.log" | awk -v base="$base/" '
  /^[^ ]+\.(kt|java):[0-9]+(:[0-9]+)?: error/ { if (e) print e; e = $0; sub(base, "", e); next }
  /^ +symbol: / && e { sub(/^ +/, ""); e = e "  [" $0 "]"; print e; e = ""; next }
  END { if (e) print e }' | grep -F -- "$filter" | sort -t: -k1,1 -k2,2n -s \
  | awk -F: '{ if ($1 != f) { f = $1; print "\n" f } sub(/^[^:]+:/, ""); print "  " $0 }'
echo
echo "files with errors: $(cat "$out/kotlin.log" "$out/java.log" | grep -E '^\S+\.(kt|java):[0-9:]+ error' | grep -oE '^\S+\.(kt|java):[0-9]+' \
  | cut -d: -f1 | sed "s#^$base/##" | grep -F -- "$filter" | sort -u | wc -l)"
