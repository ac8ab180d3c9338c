#!/bin/bash
# Stand-in for the archive's split script: splits a study in the database.
# splitstudy.sh STUDY: each file $TMP/STUDY_list_<n> (n = 0, 1, ...) holds "ACCNO=<accession
# number>", "COPY_REPORTS=true|false", then one object file name a line. Each list becomes a new
# study (the original's patient, date, modalities and status, that accession number) holding
# those objects, with copies of the original's report objects when asked. The original study is
# deleted when no object is left in it, and its lock is released; one transaction.
. "$HOME/stubs/env.sh"

[[ $1 && $1 != */* ]] || fail "usage: splitstudy.sh STUDY" 2
ST=$(setting STUDYTBL)
OT=$(setting OBJECTTBL)
s=$(esc "$1")
run=$(printf '%s%07d' "$(date +%s%N)" $$)
q="START TRANSACTION;"
for ((n = 0; ; n++)); do
	list="$(setting TMP)/$1_list_$n"
	[ -f "$list" ] || break
	mapfile -t lines <"$list"
	rm -f "$list"
	[[ ${lines[0]} == ACCNO=* && ${lines[1]} == COPY_REPORTS=* ]] || bad+=" $list"
	uid=2.25.$run$(printf '%04d' $n)
	uids+=" $uid"
	q+=" INSERT INTO $ST (STYIUID, PATNAME, PATID, STYDATE, MODALITIES, MAINST, ACCNO)
 SELECT '$uid', PATNAME, PATID, STYDATE, MODALITIES, MAINST, '$(esc "${lines[0]#ACCNO=}")' FROM $ST WHERE STYIUID='$s';"
	[ "${lines[1]#COPY_REPORTS=}" = true ] && q+=" INSERT INTO $OT
 (FNAME, STYIUID, SERIUID, SERNUMBER, SERDESCR, SERDATE, SERTIME, IMNUMBER, IROWS, ICOLUMNS, NOOFFRAMES, SOPCLUID)
 SELECT CONCAT('${uid}_', FNAME), '$uid', SERIUID, SERNUMBER, SERDESCR, SERDATE, SERTIME, IMNUMBER, IROWS, ICOLUMNS, NOOFFRAMES, SOPCLUID
 FROM $OT WHERE STYIUID='$s' AND SOPCLUID IN ($REPORTS);"
	q+=" UPDATE $OT SET STYIUID='$uid' WHERE STYIUID='$s' AND FNAME IN $(sqlin "${lines[@]:2}");"
done
[ -z "$bad" ] || fail "Bad file lists:$bad"
((n > 0)) || fail "No file lists for $1"
q+=" DELETE FROM $ST WHERE STYIUID='$s' AND NOT EXISTS (SELECT 1 FROM $OT WHERE STYIUID='$s');
 DELETE FROM Dclock WHERE STYIUID='$s';
 COMMIT;"
err=$(sql "$q" 2>&1) || fail "Splitting $1 failed: $err"
log 6 "$LOG_USER split $1 into$uids"
