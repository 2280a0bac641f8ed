#!/bin/sh
# Starts the example: the AIR app's part under Robolectric, with showWebview's eight arguments:
# ./example.sh URL SHOW_NAVIGATION_BAR APP_DIRECTORY_PATH TOOLBAR_IMG BACK_IMG ACTIVITY_TITLE ZIP_OPTIONS NAME_TEMP
if [ $# -ne 8 ]; then
	sed -n 3p "$0" >&2
	exit 2
fi
cd "$(dirname "$0")" || exit 1
exec mvn -q -B -Dstyle.color=never test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false \
	-Dexample.arg0="$1" -Dexample.arg1="$2" -Dexample.arg2="$3" -Dexample.arg3="$4" \
	-Dexample.arg4="$5" -Dexample.arg5="$6" -Dexample.arg6="$7" -Dexample.arg7="$8"
