/*
 * Declares an empty package-private class with no members.
 */
package com.galmelor.pointer.demo.ui.fragments;

class Placeholder {
}
