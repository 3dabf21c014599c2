# Rewrites the resources of library AARs, in place, into forms that Debian's aapt 1 reads (build/resources.sh).
# usage: perl build/sanitize-res.pl DIR...
use strict; my %m; my @files;
for my $d (@ARGV) { push @files, split /\n/, `find $d -name '*.xml'`; }
for my $f (@files) { open my $h, '<', $f; local $/; my $t = <$h>; while ($t =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g) { $m{$1} = $2 } }
for my $f (@files) {
  open my $h, '<', $f; local $/; my $t = <$h>; close $h; my $o = $t;
  $t =~ s/\s*<macro name="[^"]+">[^<]*<\/macro>//g;
  $t =~ s/\s+android:lStar="[^"]*"//g;
  $t =~ s/<attr format="[^"]*" name="android:/<attr name="android:/g;
  $t =~ s/<dimen name="([^"]+)">([0-9.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
  $t =~ s/<attr name="android:lStar"\s*\/>//g;
  $t =~ s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
  $t =~ s/\@macro\/([a-z_0-9]+)/$m{$1}/g;
  $t =~ s/"\@id\//"\@+id\//g if $f =~ /\/layout[^\/]*\//;
  if ($t ne $o) { open $h, '>', $f; print $h $t; close $h; }
}
