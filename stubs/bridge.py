#!/usr/bin/env python3
"""Stand-in for the macOS serial bridge that the RSF server's SerialBridgeThread runs as
'python bridge.py --port=/dev/cu.NAME' from its working directory.

Opens the serial port device in raw mode and forwards bytes both ways between it and the
server's TCP port (localhost:1200 unless --host or --tcp-port say otherwise), until either
side ends. Standard library only.
"""
import argparse
import os
import select
import socket
import termios
import tty


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", required=True, help="serial port device")
    parser.add_argument("--host", default="localhost", help="server host")
    parser.add_argument("--tcp-port", type=int, default=1200, help="server TCP port")
    args = parser.parse_args()

    device = os.open(args.port, os.O_RDWR | os.O_NOCTTY)
    try:
        tty.setraw(device)
    except termios.error:
        pass  # not a terminal: forward as it is
    server = socket.create_connection((args.host, args.tcp_port))
    try:
        while True:
            ready, _, _ = select.select([device, server], [], [])
            if device in ready:
                data = os.read(device, 4096)
                if not data:
                    break
                server.sendall(data)
            if server in ready:
                data = server.recv(4096)
                if not data:
                    break
                os.write(device, data)
    except OSError:
        pass  # the port went away (EIO) or the server closed
    finally:
        server.close()
        os.close(device)


if __name__ == "__main__":
    main()
