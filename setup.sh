#!/usr/bin/env bash
# Installs what the build and tests need from Debian: aapt (R.java and the resource package),
# android-framework-res (the framework package aapt links against) and ffmpeg (the video filters).
set -euo pipefail
if command -v aapt >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] \
        && command -v ffmpeg >/dev/null; then
    exit 0
fi
export DEBIAN_FRONTEND=noninteractive
apt-get update -q
apt-get install -y -q --no-install-recommends aapt android-framework-res ffmpeg
