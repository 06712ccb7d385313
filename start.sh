#!/usr/bin/env bash
# Builds B3 and runs it in the App Engine development server on 127.0.0.1:8080.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
war=$(cd 002_bbb/target/bbb-1.0 && pwd)
sdk=$(cd 002_bbb/target/sdk/appengine-java-sdk-1.9.98 && pwd)
opens=""
for p in java.net java.lang java.util java.io java.lang.reflect java.security java.util.concurrent \
         jdk.internal.loader sun.net.www.protocol.http sun.net.www.protocol.https; do
  opens="$opens --add-opens=java.base/$p=ALL-UNNAMED"
done
# B3 reads back by query what it has just written (the strongly consistent datastore it was
# written for): the development server applies each write to the indexes at once
jvmflags="--jvm_flag=-Ddatastore.default_high_rep_job_policy_unapplied_job_pct=0"
# the server hands javax.* to the JVM, whose Java 8 had JavaBeans Activation (mail needs it); 17 has not
jvmflags="$jvmflags --jvm_flag=-Xbootclasspath/a:$war/WEB-INF/lib/activation-1.1.jar"
for f in $opens; do jvmflags="$jvmflags --jvm_flag=$f"; done
cd "$war"
exec java $opens -cp "$sdk/lib/appengine-tools-api.jar" com.google.appengine.tools.KickStart \
  com.google.appengine.tools.development.DevAppServerMain $jvmflags \
  --sdk_root="$sdk" --disable_update_check --address=127.0.0.1 --port=8080 "$war"
