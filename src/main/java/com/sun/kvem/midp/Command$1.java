package com.sun.kvem.midp;
