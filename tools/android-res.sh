#!/usr/bin/env bash
# Build step of the app (generate-sources): links src/main/res with the res of the AARs that
# libs/aar-libs unpacked, through Debian's aapt, generating R for the app and for each library
# package; then writes the file that tells Robolectric where the linked resources and the manifest
# are.
set -euo pipefail
base=$1 target=$2 x=$3
stamp=$x/.unpacked

if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi

# AARs in link order: each library before those it depends on (name, package).
libs="$(cat <<'LIST'
  android.joda-2.10.9 net.danlew.android.joda
  rxandroid-2.1.1 io.reactivex.android
  picasso-2.71828 com.squareup.picasso
  caldroid-3.0.1 com.caldroid
  library-0.4.3 com.timehop.stickyheadersrecyclerview
  barcode-scanning-16.1.1 com.google.mlkit.vision.barcode.bundled
  firebase-messaging-22.0.0 com.google.firebase.messaging
  firebase-iid-21.1.0 com.google.firebase.iid
  firebase-iid-interop-17.1.0 com.google.firebase.iid.internal
  firebase-datatransport-18.0.0 com.google.firebase.datatransport
  firebase-installations-17.0.0 com.google.firebase.installations
  firebase-installations-interop-17.0.0 com.google.firebase.installations.interop
  firebase-measurement-connector-19.0.0 com.google.firebase.analytics.connector
  firebase-common-21.0.0 com.google.firebase
  material-1.2.1 com.google.android.material
  play-services-stats-17.0.0 com.google.android.gms.stats
  play-services-mlkit-barcode-scanning-16.1.4 com.google.mlkit.vision.barcode
  vision-common-16.3.0 com.google.mlkit.vision.common
  common-17.1.1 com.google.mlkit.common
  firebase-components-17.0.0 com.google.firebase.components
  play-services-maps-17.0.0 com.google.android.gms.maps
  play-services-location-17.0.0 com.google.android.gms.location
  play-services-places-placereport-17.0.0 com.google.android.gms.places_placereport
  play-services-cloud-messaging-16.0.0 com.google.android.gms.cloudmessaging
  play-services-clearcut-17.0.0 com.google.android.gms.clearcut
  play-services-phenotype-17.0.0 com.google.android.gms.phenotype
  play-services-auth-17.0.0 com.google.android.gms.auth.api
  play-services-auth-api-phone-17.0.0 com.google.android.gms.auth.api.phone
  play-services-auth-base-17.0.0 com.google.android.gms.auth
  play-services-base-17.0.0 com.google.android.gms.base
  play-services-tasks-17.0.0 com.google.android.gms.tasks
  play-services-basement-17.0.0 com.google.android.gms.common
  flexbox-3.0.0 com.google.android.flexbox
  exoplayer-ui-2.14.2 com.google.android.exoplayer2.ui
  exoplayer-core-2.14.2 com.google.android.exoplayer2.core
  exoplayer-extractor-2.14.2 com.google.android.exoplayer2.extractor
  exoplayer-common-2.14.2 com.google.android.exoplayer2.common
  transport-backend-cct-3.0.0 com.google.android.datatransport.backend.cct
  firebase-encoders-json-17.1.0 com.google.firebase.encoders.json
  transport-runtime-3.0.0 com.google.android.datatransport.runtime
  transport-api-3.0.0 com.google.android.datatransport
  fab-1.6.4 com.github.clans.fab
  aws-android-sdk-cognitoauth-2.19.0 com.amazonaws.mobileconnectors.cognitoauth
  aws-android-sdk-s3-2.19.0 com.amazonaws.services.s3
  aws-android-sdk-mobile-client-2.19.0 com.amazonaws.mobile.client
  aws-android-sdk-kms-2.19.0 com.amazonaws.services.kms
  aws-android-sdk-cognitoidentityprovider-2.19.0 com.amazonaws.services.cognitoidentityprovider
  aws-android-sdk-auth-core-2.19.0 com.amazonaws.mobile.auth.core
  aws-android-sdk-core-2.19.0 com.amazonaws
  work-runtime-2.3.4 androidx.work
  viewpager2-1.0.0 androidx.viewpager2
  transition-1.2.0 androidx.transition
  swiperefreshlayout-1.1.0 androidx.swiperefreshlayout
  startup-runtime-1.0.0 androidx.startup
  room-runtime-2.2.5 androidx.room
  sqlite-framework-2.1.0 androidx.sqlite.db.framework
  sqlite-2.1.0 androidx.sqlite.db
  paging-runtime-2.1.2 androidx.paging.runtime
  recyclerview-1.1.0 androidx.recyclerview
  multidex-2.0.1 androidx.multidex
  media-1.2.1 androidx.media
  lifecycle-extensions-2.2.0 androidx.lifecycle.extensions
  lifecycle-process-2.2.0 androidx.lifecycle.process
  lifecycle-service-2.2.0 androidx.lifecycle.service
  legacy-support-core-utils-1.0.0 androidx.legacy.coreutils
  localbroadcastmanager-1.0.0 androidx.localbroadcastmanager
  print-1.0.0 androidx.print
  documentfile-1.0.1 androidx.documentfile
  databinding-adapters-9.0.0 androidx.databinding.library.baseAdapters
  databinding-runtime-9.0.0 androidx.databinding.library
  viewbinding-9.0.0 androidx.viewbinding
  palette-1.0.0 androidx.palette
  browser-1.2.0 androidx.browser
  coordinatorlayout-1.1.0 androidx.coordinatorlayout
  constraintlayout-2.0.4 androidx.constraintlayout.widget
  cardview-1.0.0 androidx.cardview
  camera-view-1.5.3 androidx.camera.view
  camera-lifecycle-1.5.3 androidx.camera.lifecycle
  camera-camera2-1.5.3 androidx.camera.camera2
  camera-core-1.5.3 androidx.camera.core
  tracing-1.0.0 androidx.tracing
  exifinterface-1.3.2 androidx.exifinterface
  appcompat-1.2.0 androidx.appcompat
  drawerlayout-1.0.0 androidx.drawerlayout
  appcompat-resources-1.2.0 androidx.appcompat.resources
  vectordrawable-animated-1.1.0 androidx.vectordrawable.animated
  vectordrawable-1.1.0 androidx.vectordrawable
  interpolator-1.0.0 androidx.interpolator
  cursoradapter-1.0.0 androidx.cursoradapter
  fragment-1.2.5 androidx.fragment
  viewpager-1.0.0 androidx.viewpager
  customview-1.0.0 androidx.customview
  loader-1.0.0 androidx.loader
  lifecycle-livedata-2.2.0 androidx.lifecycle.livedata
  annotation-experimental-1.0.0 androidx.annotation.experimental
  activity-1.1.0 androidx.activity
  lifecycle-viewmodel-savedstate-2.2.0 androidx.lifecycle.viewmodel.savedstate
  lifecycle-livedata-core-2.2.0 androidx.lifecycle.livedata.core
  core-runtime-2.1.0 androidx.arch.core
  core-1.3.2 androidx.core
  versionedparcelable-1.1.0 androidx.versionedparcelable
  lifecycle-viewmodel-2.2.0 androidx.lifecycle.viewmodel
  lifecycle-runtime-2.2.0 androidx.lifecycle
  savedstate-1.0.0 androidx.savedstate
LIST
)"

gen=$target/generated-sources/r
apk=$target/app-res.ap_
if [ ! -f "$apk" ] || [ -n "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$stamp" -newer "$apk" -print -quit)" ]; then
  args=() pkgs=()
  while read -r name pkg; do
    [ -d "$x/$name/res" ] && args+=(-S "$x/$name/res")
    [ -s "$x/$name/R.txt" ] && pkgs+=("$pkg")
  done <<< "$libs"
  assets=()
  [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
  rm -rf "$gen" && mkdir -p "$gen"
  aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
    "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$apk" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
fi

cfg=$target/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_resource_apk=$apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=mobi.calrono.app
PROPS
