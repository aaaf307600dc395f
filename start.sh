#!/usr/bin/env bash
# Starts the app in Robolectric as a device would: ./start.sh [phone|tablet] [POSTCODE HOUSENUMBER]
# Prints the texts each screen shows and writes PNGs under target/start/.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.device="${1:-phone}" -Dstart.postcode="${2:-}" -Dstart.housenumber="${3:-}"
