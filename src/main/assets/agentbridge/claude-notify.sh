#!/bin/sh
# ZendaNix agent bridge for Claude Code: `sh notify.sh [text]`, run by its Stop hook.
# Tells the app that the agent in this terminal needs the user: finds the terminal's launch
# record (the one whose root_pid is an ancestor of this process) and appends a line to
# <record>.signal, which the app reads.
kind=turn
text=$(printf '%s' "$*" | tr '\n' ' ')
pid=$$
while [ -n "$pid" ] && [ "$pid" -gt 1 ]; do
  for record in /run/zendanix/launch/*.record; do
    [ -f "$record" ] || continue
    if grep -qx "root_pid=$pid" "$record"; then
      printf '%s %s\n' "$kind" "$text" >> "$record.signal"
      exit 0
    fi
  done
  stat=$(cat "/proc/$pid/stat" 2>/dev/null) || break
  set -- ${stat##*') '}
  pid=$2
done
exit 0
