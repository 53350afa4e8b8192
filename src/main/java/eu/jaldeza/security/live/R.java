package eu.jaldeza.security.live;

public final class R {
    private R() {}
}
