package org.valnobex.controller.storage
