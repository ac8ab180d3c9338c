#!/bin/bash
# Stand-in for the archive's log viewer: prints lines of the audit log $LOG_HOME/audit.log.
# viewlog.sh -s "yyyy-MM-dd[ HH:mm:ss]" -e "yyyy-MM-dd[ HH:mm:ss]" [-a ACTION,...] [-l LEVEL,...]
# prints the lines whose time is within [-s, -e] (a date alone: from its 00:00:00, to its
# 23:59:59), whose action (9th field) is in -a and level (8th field) in -l when given. A line is
# "Year Month(Jan..Dec) Day HH:mm:ss Machine Prog Type Level Action User FileName Study ...".
. "$HOME/stubs/env.sh"

usage() { fail "usage: viewlog.sh -s START -e END [-a ACTIONS] [-l LEVELS]" 2; }
re='^[0-9]{4}-[0-9]{2}-[0-9]{2}( [0-9]{2}:[0-9]{2}:[0-9]{2})?$'
while getopts s:e:a:l: o; do
	case $o in
	s) start=$OPTARG ;; e) end=$OPTARG ;; a) actions=$OPTARG ;; l) levels=$OPTARG ;;
	*) usage ;;
	esac
done
((OPTIND > $#)) && [[ $start =~ $re && $end =~ $re ]] || usage
((${#start} > 10)) || start+=" 00:00:00"
((${#end} > 10)) || end+=" 23:59:59"
logfile="$(setting LOG_HOME)/audit.log"
[ -f "$logfile" ] || exit 0
awk -v s="$start" -v e="$end" -v a=",$actions," -v l=",$levels," '
BEGIN { split("Jan Feb Mar Apr May Jun Jul Aug Sep Oct Nov Dec", m, " "); for (i = 1; i <= 12; i++) mon[m[i]] = sprintf("%02d", i) }
!($2 in mon) { next }
{ t = sprintf("%s-%s-%02d %s", $1, mon[$2], $3, $4) }
t < s || t > e { next }
a != ",," && index(a, "," $9 ",") == 0 { next }
l != ",," && index(l, "," $8 ",") == 0 { next }
{ print }' "$logfile"
