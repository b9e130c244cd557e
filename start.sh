#!/usr/bin/env bash
# Starts the app as a phone would (on Robolectric, with the stand-in backend) and prints its first screen.
cd "$(dirname "$0")" && mvn -B -q test-compile exec:exec@start "$@"
