#!/bin/sh
# Runs a command (as root) in a fresh network namespace, so that nothing it sends leaves this
# machine: only loopback is up, with the multicast groups routed to it, and the cloud host names
# that the code names map to 127.0.0.1.
hosts=$(mktemp)
{ cat /etc/hosts; echo "127.0.0.1 cloud.example service.example"; } > "$hosts"
exec unshare -n -m sh -c 'ip link set lo up && ip link set lo multicast on &&
  ip route add 224.0.0.0/4 dev lo && mount --bind "$0" /etc/hosts && exec "$@"' "$hosts" "$@"
