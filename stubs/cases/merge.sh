#!/bin/bash
# Stand-in for the archive's merge script: merges studies in the database.
# merge.sh PROPERTIES_FILE (Java Properties: Studies = the UIDs separated by spaces, PrimaryStudy,
# KeepReports): moves the other studies' objects into the primary study, deletes their report
# objects unless KeepReports=true, adds their modalities to the primary's, deletes the other
# studies and the locks of all the merged studies; one transaction.
. "$HOME/stubs/env.sh"

# unesc TEXT: TEXT with the backslash escapes of a properties file undone
unesc() {
	local s=$1 out= c i=0
	while ((i < ${#s})); do
		c=${s:i:1}
		((i++))
		if [[ $c == '\' ]]; then
			c=${s:i:1}
			((i++))
			case $c in
			t) c=$'\t' ;; n) c=$'\n' ;; r) c=$'\r' ;; f) c=$'\f' ;;
			u) printf -v c "\\u${s:i:4}"; ((i += 4)) ;;
			esac
		fi
		out+=$c
	done
	printf '%s' "$out"
}

[ -r "$1" ] || fail "usage: merge.sh PROPERTIES_FILE" 2
declare -A prop
re='^((\\.|[^\\=:])*)[=:](.*)$'
while IFS= read -r line || [ -n "$line" ]; do
	[[ $line == [#!]* ]] && continue
	[[ $line =~ $re ]] && prop[$(unesc "${BASH_REMATCH[1]}")]=$(unesc "${BASH_REMATCH[3]}")
done <"$1"
read -ra studies <<<"${prop[Studies]}"
primary=${prop[PrimaryStudy]}
others=()
for s in "${studies[@]}"; do [ "$s" != "$primary" ] && others+=("$s"); done
[[ $primary && ${#others[@]} -lt ${#studies[@]} ]] || fail "The primary study $primary is not among the studies ${prop[Studies]}"

ST=$(setting STUDYTBL)
OT=$(setting OBJECTTBL)
p=$(esc "$primary")
[ -n "$(sql "SELECT 1 FROM $ST WHERE STYIUID='$p'")" ] || fail "The primary study $primary does not exist"
# The union of the modalities, the primary's first
mods=$(sql "SELECT MODALITIES FROM $ST WHERE STYIUID IN $(sqlin "${studies[@]}") AND MODALITIES IS NOT NULL ORDER BY STYIUID<>'$p'" |
	tr '\\' '\n' | awk 'NF && !seen[$0]++' | paste -sd '\\') || fail "Reading the modalities failed"
q="START TRANSACTION;"
[ "${prop[KeepReports]}" = true ] || q+=" DELETE FROM $OT WHERE STYIUID IN $(sqlin "${others[@]}") AND SOPCLUID IN ($REPORTS);"
q+=" UPDATE $OT SET STYIUID='$p' WHERE STYIUID IN $(sqlin "${others[@]}");
 UPDATE $ST SET MODALITIES=NULLIF('$(esc "$mods")','') WHERE STYIUID='$p';
 DELETE FROM $ST WHERE STYIUID IN $(sqlin "${others[@]}");
 DELETE FROM Dclock WHERE STYIUID IN $(sqlin "${studies[@]}");
 COMMIT;"
err=$(sql "$q" 2>&1) || fail "Merging ${prop[Studies]} into $primary failed: $err"
log 6 "$LOG_USER merged ${others[*]} into $primary"
