package br.com.telvonex.alarme;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
