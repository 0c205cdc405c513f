package com.welvavex.data.repository.domainitem
