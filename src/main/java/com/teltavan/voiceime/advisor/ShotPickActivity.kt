package com.teltavan.voiceime.advisor

import android.app.Activity

class ShotPickActivity : Activity()
