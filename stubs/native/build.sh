#!/bin/bash
# Builds the stand-ins for the app's native libraries (not in the repository) with gcc:
#   libNative_Jpeg2PDF.so   (PDF/PDFCreator)       from jpeg2pdf.c, on libqpdf
#   libNative_libJpeg.so    (FileEdit, JPEG part)   from jpegedit.c, on libturbojpeg
#   libNative_libPDFEdit.so (FileEdit, PDF part)    from pdfedit.c,  on libqpdf
# Needs Debian's libqpdf-dev and libturbojpeg0-dev. Usage: build.sh OUTPUT_DIR
set -e
out=${1:?usage: build.sh OUTPUT_DIR}
here=$(cd "$(dirname "$0")" && pwd)
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
flags=(-O2 -Wall -fPIC -shared -I"$jdk/include" -I"$jdk/include/linux" -I"$here")
gcc "${flags[@]}" -o "$out/libNative_Jpeg2PDF.so" "$here/jpeg2pdf.c" -lqpdf -lpthread
gcc "${flags[@]}" -o "$out/libNative_libJpeg.so" "$here/jpegedit.c" -lturbojpeg
gcc "${flags[@]}" -o "$out/libNative_libPDFEdit.so" "$here/pdfedit.c" -lqpdf -lpthread
