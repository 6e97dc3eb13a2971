#!/usr/bin/env bash
# Installs MariaDB when missing, starts it when not running, and creates the database
# `premiumadv` with user padv/padv on 127.0.0.1:3306 (used by the MySQL storage test). Idempotent.
set -e

SUDO=""
if [ "$(id -u)" != "0" ] && command -v sudo >/dev/null 2>&1; then SUDO="sudo"; fi

if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1 \
        && [ ! -x /usr/sbin/mariadbd ] && [ ! -x /usr/sbin/mysqld ]; then
    $SUDO apt-get update
    DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y mariadb-server
fi

running() { $SUDO mariadb-admin --protocol=socket ping >/dev/null 2>&1 || $SUDO mysqladmin ping >/dev/null 2>&1; }

if ! running; then
    $SUDO service mariadb start >/dev/null 2>&1 || true
    if ! running; then
        $SUDO mkdir -p /run/mysqld
        $SUDO chown mysql:mysql /run/mysqld 2>/dev/null || true
        ($SUDO mysqld_safe --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
    fi
    for _ in $(seq 1 30); do
        running && break
        sleep 1
    done
fi
running || { echo "MariaDB did not start" >&2; exit 1; }

$SUDO mariadb --protocol=socket -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS premiumadv;
CREATE USER IF NOT EXISTS 'padv'@'127.0.0.1' IDENTIFIED BY 'padv';
CREATE USER IF NOT EXISTS 'padv'@'localhost' IDENTIFIED BY 'padv';
GRANT ALL PRIVILEGES ON premiumadv.* TO 'padv'@'127.0.0.1';
GRANT ALL PRIVILEGES ON premiumadv.* TO 'padv'@'localhost';
FLUSH PRIVILEGES;
SQL
echo "MariaDB ready: premiumadv on 127.0.0.1:3306 (padv/padv)"
