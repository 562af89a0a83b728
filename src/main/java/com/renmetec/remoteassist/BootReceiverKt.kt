package com.renmetec.remoteassist
