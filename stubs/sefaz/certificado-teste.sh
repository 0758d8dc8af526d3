#!/usr/bin/env bash
# Stand-in for the company's A1 certificate (PKCS#12) that an ICP-Brasil authority issues: a
# self-signed one made by keytool, to sign what is sent to the SEFAZ stand-in (ServidorSefaz).
# Usage: certificado-teste.sh FILE.p12 PASSWORD   (erp.ini: nfe.certificado, nfe.certificado.senha)
# The file it makes is never committed.
set -e
arq=${1:?"arquivo .p12"}
senha=${2:?"senha"}
mkdir -p "$(dirname "$arq")"
rm -f "$arq"
keytool -genkeypair -alias nfe -keyalg RSA -keysize 2048 -validity 3650 \
	-dname "CN=EMPRESA TESTE:12345678000195, OU=Teste, O=Datasystem, C=BR" \
	-storetype PKCS12 -keystore "$arq" -storepass "$senha" -keypass "$senha"
