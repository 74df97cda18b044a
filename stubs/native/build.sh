#!/bin/sh
# Builds the stand-in native libraries. Usage: sh stubs/native/build.sh <JAVA_HOME> <OUTDIR>
# The five libraries the Java side loads first are empty; libipc-jni.so holds the simulation.
set -e
JAVA_HOME=${1:?usage: build.sh JAVA_HOME OUTDIR}
OUT=${2:?usage: build.sh JAVA_HOME OUTDIR}
mkdir -p "$OUT"
for lib in p2p ffmpeg faad faac ipc; do
	gcc -shared -fPIC -x c /dev/null -o "$OUT/lib$lib.so"
done
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
	-o "$OUT/libipc-jni.so" "$(dirname "$0")/ipc_jni.c" -lpthread -lm
