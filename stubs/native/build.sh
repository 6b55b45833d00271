#!/bin/bash
# Builds the stand-in libverifySecurity.so (see verifySecurity.c) into the directory given.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd); out=$1
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -DSETTINGS_PATH="\"$here/verifySecurity.properties\"" \
  -o "$out/libverifySecurity.so" "$here/verifySecurity.c"
