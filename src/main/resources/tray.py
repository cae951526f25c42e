# The tray under Wayland: prints the id of the chosen item on stdout; reads lines
# "<icon file> <launch at login 0|1>" on stdin and ends when stdin closes (the app ended).
import sys
import threading

import gi

gi.require_version("Gtk", "3.0")
gi.require_version("AyatanaAppIndicator3", "0.1")
from gi.repository import AyatanaAppIndicator3 as AppIndicator, GLib, Gtk


def choose(_, id):
    print(id, flush=True)


menu = Gtk.Menu()
items = {}
for id, label in [("show", "Show"), ("connect", "Connect"), ("login", "Launch at login"), ("exit", "Exit")]:
    items[id] = Gtk.CheckMenuItem(label=label) if id == "login" else Gtk.MenuItem(label=label)
    items[id].connect("activate", choose, id)
    menu.append(items[id])
menu.show_all()
indicator = AppIndicator.Indicator.new("incy", "", AppIndicator.IndicatorCategory.APPLICATION_STATUS)
indicator.set_menu(menu)
indicator.set_secondary_activate_target(items["show"])
indicator.set_status(AppIndicator.IndicatorStatus.ACTIVE)


def update(line):
    path, checked = line.rsplit(" ", 1)
    indicator.set_icon_full(path, "INCY")
    # set_active emits "activate" too: that is no choice of the user's
    items["login"].handler_block_by_func(choose)
    items["login"].set_active(checked == "1")
    items["login"].handler_unblock_by_func(choose)


def read():
    for line in sys.stdin:
        GLib.idle_add(update, line.strip())
    GLib.idle_add(Gtk.main_quit)


threading.Thread(target=read, daemon=True).start()
Gtk.main()
