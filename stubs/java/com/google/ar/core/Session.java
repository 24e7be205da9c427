/*
 * Stand-in for ARCore's Session (com.google.ar.core, served only on Google's Maven). The project
 * only carries it: a CamDevice made for a camera shared with ARCore holds the session it was
 * given and hands it back.
 */
package com.google.ar.core;

/**
 * This Session is empty and has a public no-argument constructor, unlike ARCore's, which is
 * created from a Context.
 */
public class Session {
}
