#!/bin/bash
# STAND-IN for the desktop session (Weston with the ZendaNix input module and frame capture), which
# needs the device's compositor build: a perl program (Debian's perl-base) that speaks the session's
# real protocols. It makes the compositor socket (tmp/ps-desktop/xdg/psgui), serves the input
# module socket (var/lib/zendanix/gui/input.sock: "PSINPUT1\n", then 16-byte little-endian records,
# each logged as "type code value extra" to var/lib/zendanix/gui/input.log), writes windows.txt and
# sends W×H-scaled RGBA test frames (PSFRAME1 header, crc32) to the bridge socket (bridge.sock).
# It ends by itself once the app's end of its sockets is gone: the bridge connection, or the last
# input client. Usage: session-desktop.sh WIDTH HEIGHT. Paths are under the guest root: "/" inside
# the guest, the rootfs folder when the guest launcher stand-in runs this on the host.
root=${0%/extra/gui/native/session-desktop.sh}
exec perl -x "$0" "$root" "$@"
#!perl
use strict;
use warnings;
use IO::Handle;
use IO::Select;
use IO::Socket::UNIX;
use Socket;

my ($root, $width, $height) = @ARGV;
my $gui = "$root/var/lib/zendanix/gui";
my $xdg = "$root/tmp/ps-desktop/xdg";
system('mkdir', '-p', $gui, $xdg);
STDOUT->autoflush(1);
$SIG{PIPE} = 'IGNORE';
print "session: ${width}x$height\ngpu: software (pixman)\n";

# A socket path has at most 107 bytes: where /dev/shm is there (the launcher binds /dev, so the host
# sees the same path), the socket is made there and linked from its folder; else it is named
# relative to its folder.
sub listen_at {
    my ($dir, $name) = @_;
    chdir $dir or die "$dir: $!\n";
    unlink $name;
    my $local = $name;
    if (-d '/dev/shm') {
        $local = "/dev/shm/zn-$$-$name";
        unlink $local;
    }
    my $socket = IO::Socket::UNIX->new(Type => SOCK_STREAM, Local => $local, Listen => 4)
        or die "listen $dir/$name: $!\n";
    symlink($local, $name) if $local ne $name;
    return $socket;
}
my $input = listen_at($gui, 'input.sock');
select(undef, undef, undef, 2.5);    # the compositor takes a moment to come up
my $compositor = listen_at($xdg, 'psgui');
chdir $gui;
open(my $log, '>>', "$gui/input.log") or die "input.log: $!\n";
$log->autoflush(1);
open(my $windows, '>', "$gui/windows.txt.new") or die "windows.txt: $!\n";
print $windows "v1\n1\t1\txterm\tTerminal\n";
close $windows;
rename "$gui/windows.txt.new", "$gui/windows.txt";

my @table = map { my $c = $_; $c = $c & 1 ? 0xEDB88320 ^ ($c >> 1) : $c >> 1 for 1 .. 8; $c } 0 .. 255;
sub crc32 {
    my $c = 0xFFFFFFFF;
    $c = $table[($c ^ $_) & 0xFF] ^ ($c >> 8) for unpack 'C*', $_[0];
    return $c ^ 0xFFFFFFFF;
}
my ($fw, $fh) = (64, 40);
my $seq = 0;
sub frame {
    my $pixels = pack('C4', ($seq * 8) % 256, 80, 160, 255) x ($fw * $fh);
    return pack('a8 V4 Q< V V', 'PSFRAME1', $fw, $fh, $fw * 4, 1, time * 1000, length $pixels, crc32($pixels)) . $pixels;
}

my $select = IO::Select->new($compositor, $input);
my %pending;
my $bridge;
while (1) {
    if (!$bridge && -S 'bridge.sock') {
        $bridge = IO::Socket::UNIX->new(Type => SOCK_STREAM, Peer => 'bridge.sock');
        my $greeting = '';
        undef $bridge if $bridge && (read($bridge, $greeting, 10) // 0) != 10 || $greeting ne "PSBRIDGE1\n";
    }
    if ($bridge) {
        $seq++;
        exit 0 unless print {$bridge} frame();
    }
    for my $ready ($select->can_read(0.2)) {
        if ($ready == $compositor) {
            my $client = $compositor->accept;
            close $client if $client;
        } elsif ($ready == $input) {
            my $client = $input->accept or next;
            print {$client} "PSINPUT1\n";
            $select->add($client);
        } elsif (!sysread($ready, my $data, 4096)) {
            $select->remove($ready);
            close $ready;
            exit 0 if $select->count == 2;
        } else {
            $pending{$ready} .= $data;
            print $log join(' ', unpack 'l<4', substr($pending{$ready}, 0, 16, '')), "\n" while length $pending{$ready} >= 16;
        }
    }
}
