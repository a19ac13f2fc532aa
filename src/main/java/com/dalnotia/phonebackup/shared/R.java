package com.dalnotia.phonebackup.shared;

public final class R {
    private R() {}
}
