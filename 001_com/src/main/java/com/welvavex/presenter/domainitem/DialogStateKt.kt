package com.welvavex.presenter.domainitem
