# Stand-in for the archive's back-end environment: sourced by the stand-in scripts, it reads the
# installation settings from $HOME (the project folder) and runs SQL with the mariadb client.
PATH=/usr/bin:/bin
LC_ALL=C.UTF-8
export PATH LC_ALL
set -o pipefail
# The report objects' SOP classes
REPORTS="'1.2.826.0.1.3680043.2.93.1.0.1','1.2.826.0.1.3680043.2.93.1.0.2','1.2.840.10008.5.1.4.1.1.88.11'"

# setting NAME: the variable NAME of the environment, else its value in the settings file, ${HOME}
# expanded
setting() {
	local v=${!1-}
	[ -n "$v" ] || v=$(sed -n "s/^$1=//p" "$HOME/src/main/resources/mellevex/imsession/env.properties" | tail -n 1)
	printf '%s' "${v//'${HOME}'/$HOME}"
}

# esc VALUE: VALUE escaped for a '...' SQL literal
esc() {
	local v=${1//\\/\\\\}
	printf '%s' "${v//\'/\'\'}"
}

# sql STATEMENTS: runs them on the archive's database; prints the rows, tab separated, without
# column names
sql() {
	local url host port db client
	url=$(setting DB_URL)
	url=${url#*://}
	db=${url#*/}
	db=${db%%\?*}
	host=${url%%/*}
	port=3306
	[[ $host == *:* ]] && port=${host#*:} && host=${host%%:*}
	client=$(command -v mariadb || command -v mysql)
	MYSQL_PWD=$(setting DB_PASSWORD) "$client" --batch --raw --skip-column-names -h "$host" -P "$port" \
		-u "$(setting DB_USER)" -D "$db" -e "$1"
}

# sqlin VALUE...: the SQL list (NULL,'VALUE',...) of the values
sqlin() {
	local v out=NULL
	for v; do out+=",'$(esc "$v")'"; done
	printf '(%s)' "$out"
}

# log LEVEL MESSAGE: appends a line to the facility's log, as mellevex.util.Syslog does
log() {
	printf '%s %s[%s]: %s\n' "$(date '+%Y-%m-%d %H:%M:%S')" "${0##*/}" "$1" "$2" >>"$(setting LOG_HOME)/$(setting LOG_FACILITY).log"
}

# fail MESSAGE [CODE]: logs the message, prints it and exits with CODE (1)
fail() {
	log 3 "$1"
	echo "${0##*/}: $1" >&2
	exit "${2:-1}"
}
