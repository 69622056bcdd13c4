#!/bin/sh
# Stand-in for the native video decoder libraries: writes lib<name>.so, for this machine, for
# every library that VideoStreamPlayer and CallLogDetailFragment load with System.loadLibrary.
# The ffmpeg, swscale and OpenSSL ones are only loaded, never called, so each is an empty object;
# the two streamer libraries carry their class's JNI methods (streamer.c).
# Usage: build.sh OUTDIR   (then run java with -Djava.library.path=OUTDIR)
set -e
out=${1:?usage: build.sh OUTDIR}
src=$(cd "$(dirname "$0")" && pwd)
jdk=${JAVA_HOME:-}
[ -f "$jdk/include/jni.h" ] || jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"

# True when $1 is missing or older than this script or the C source.
stale() { [ ! "$1" -nt "$src/build.sh" ] || [ ! "$1" -nt "$src/streamer.c" ]; }

for name in avutil-54 avcodec-56 avformat-56 swscale-3 crypto ssl; do
    if stale "$out/lib$name.so"; then
        printf '' | gcc -shared -fPIC -x c - -o "$out/lib$name.so"
    fi
done
cc="gcc -shared -fPIC -pthread -O2 -Wall -I$jdk/include -I$jdk/include/linux"
if stale "$out/libffmpeg-streamer.so"; then
    $cc "$src/streamer.c" -o "$out/libffmpeg-streamer.so"
fi
if stale "$out/liblocal-ffmpeg-streamer.so"; then
    $cc -DLOCAL_STREAMER "$src/streamer.c" -o "$out/liblocal-ffmpeg-streamer.so"
fi
