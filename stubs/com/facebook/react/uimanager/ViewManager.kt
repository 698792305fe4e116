// Stand-in for React Native's ViewManager; the project declares none.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
