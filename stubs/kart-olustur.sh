#!/usr/bin/env bash
# Stand-in for the e-signature card: makes a SoftHSM2 (software PKCS#11) token in a folder of the
# project (default: kart/), with a PIN, an RSA key and a self-signed certificate whose subject has
# a CN, and writes the SunPKCS11 config file that LocalAgent takes as its first argument.
# Needs Debian's softhsm2 package and a JDK (keytool). The agent and the tests must run with
# SOFTHSM2_CONF=<folder>/softhsm2.conf so that the library finds this token.
set -euo pipefail
DIZIN=$(realpath -m "${1:-kart}")
PIN=${KART_PIN:-123456}
CN=${KART_CN:-Deniz Aksoy}
LIB=${SOFTHSM_LIB:-/usr/lib/softhsm/libsofthsm2.so}
rm -rf "$DIZIN"
mkdir -p "$DIZIN/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$DIZIN" > "$DIZIN/softhsm2.conf"
export SOFTHSM2_CONF="$DIZIN/softhsm2.conf"
softhsm2-util --init-token --free --label "imza-karti" --pin "$PIN" --so-pin "$PIN$PIN" >/dev/null
SLOT=$(softhsm2-util --show-slots | awk '/^Slot [0-9]+/{s=$2} /Label:.*imza-karti/{print s; exit}')
printf 'name = kart\nlibrary = %s\nslot = %s\n' "$LIB" "$SLOT" > "$DIZIN/pkcs11.cfg"
keytool -genkeypair -keystore NONE -storetype PKCS11 -providerClass sun.security.pkcs11.SunPKCS11 \
  -providerArg "$DIZIN/pkcs11.cfg" -storepass "$PIN" -alias imza -keyalg RSA -keysize 2048 \
  -sigalg SHA256withRSA -validity 3650 -dname "CN=$CN, SERIALNUMBER=12345678950, C=TR" >/dev/null
echo "kart: $DIZIN (PIN $PIN); ajan: SOFTHSM2_CONF=$DIZIN/softhsm2.conf java -jar target/icra-masasi.jar $DIZIN/pkcs11.cfg"
