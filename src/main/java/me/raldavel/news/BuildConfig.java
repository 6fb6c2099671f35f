package me.raldavel.news;

/* 
* Automatically generated ! 
* Do not modify ! 
*/   
   
public final class BuildConfig {   
public final static boolean DEBUG=false;   
}
